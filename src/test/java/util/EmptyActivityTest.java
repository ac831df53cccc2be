package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;

import com.mivato.richercasino.Game;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class EmptyActivityTest {
    @Test
    public void grantedPermissionsStartGameWithAShortcut() {
        Game game = AppStart.launch();

        assertEquals(game, Game.getInstance());
        ShortcutManager shortcuts = game.getSystemService(ShortcutManager.class);
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
        assertEquals("Casino", shortcuts.getPinnedShortcuts().get(0).getShortLabel().toString());
    }

    @Test
    public void deniedPermissionsFinishWithoutStartingGame() {
        EmptyActivity empty = Robolectric.buildActivity(EmptyActivity.class).setup().get();
        Intent ask = shadowOf(empty).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());

        PermissionsActivity asker = Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get();
        String[] permissions = shadowOf(asker).getLastRequestedPermission().requestedPermissions;
        int[] grants = new int[permissions.length];
        Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
        grants[0] = PackageManager.PERMISSION_DENIED;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(asker).getNextStartedActivity().getAction());
        asker.onRequestPermissionsResult(0, permissions, grants);
        assertEquals(1, shadowOf(asker).getResultCode());

        shadowOf(empty).receiveResult(ask, shadowOf(asker).getResultCode(), null);
        assertTrue(empty.isFinishing());
        assertNull(shadowOf(empty).getNextStartedActivity());
    }
}
