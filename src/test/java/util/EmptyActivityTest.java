/*
 * Tests for EmptyActivity, which stands in front of Game and asks PermissionsActivity for
 * permissions. When the permissions are granted, Game starts exactly once and one shortcut
 * labelled "Casino" is pinned. When any permission is denied, the activity finishes without
 * starting Game. Results are delivered between pause and resume, as when an activity comes back
 * from one it started.
 */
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
import org.robolectric.android.controller.ActivityController;

import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class EmptyActivityTest {
    @Test
    public void grantedPermissionsStartGameWithAShortcut() {
        Game game = AppStart.launch();

        // Game.getInstance() returns the very activity that the launch produced.
        assertEquals(game, Game.getInstance());
        ShortcutManager shortcuts = game.getSystemService(ShortcutManager.class);
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
        assertEquals("Casino", shortcuts.getPinnedShortcuts().get(0).getShortLabel().toString());
    }

    @Test
    public void returningWithPermissionsGrantedStartsGameOnce() {
        // setup() runs create, start and resume; EmptyActivity then starts the permission request
        // captured as ask.
        ActivityController<EmptyActivity> controller = Robolectric.buildActivity(EmptyActivity.class).setup();
        Intent ask = shadowOf(controller.get()).getNextStartedActivity();
        controller.pause();
        // The shadow application grants the permissions, so the check on resume finds them.
        shadowOf(controller.get().getApplication()).grantPermissions(EmptyActivity.PERMISSIONS);
        shadowOf(controller.get()).receiveResult(ask, PermissionsActivity.PERMISSIONS_GRANTED, null);
        controller.resume();
        assertEquals(Game.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // A second started activity would mean Game was launched twice.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void deniedPermissionsFinishWithoutStartingGame() {
        ActivityController<EmptyActivity> controller = Robolectric.buildActivity(EmptyActivity.class).setup();
        EmptyActivity empty = controller.get();
        Intent ask = shadowOf(empty).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());

        PermissionsActivity asker = Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get();
        // Uses the permissions that were actually requested, so the grant array has their length.
        String[] permissions = shadowOf(asker).getLastRequestedPermission().requestedPermissions;
        int[] grants = new int[permissions.length];
        Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
        // Denying just the first permission is enough to fail the request.
        grants[0] = PackageManager.PERMISSION_DENIED;
        // The shadow records the system permission request as a started activity with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(asker).getNextStartedActivity().getAction());
        asker.onRequestPermissionsResult(0, permissions, grants);
        // 1 is the result code this denial produces; it is passed back unchanged below.
        assertEquals(1, shadowOf(asker).getResultCode());

        controller.pause();
        shadowOf(empty).receiveResult(ask, shadowOf(asker).getResultCode(), null);
        controller.resume();
        assertTrue(empty.isFinishing());
        assertNull(shadowOf(empty).getNextStartedActivity());
    }
}
