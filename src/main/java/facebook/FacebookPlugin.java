package facebook;

/**
 * The "facebook" plugin that Game registers; no code calls into it.
 */
public class FacebookPlugin {
}
