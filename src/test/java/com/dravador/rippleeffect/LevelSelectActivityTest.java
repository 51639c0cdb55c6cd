/*
 * Resolves the app's launcher activity through the package manager and starts it under
 * Robolectric. It then checks that the list holds ten rows labelled by size and level, and that
 * tapping a row starts the game with matching extras. Last, it opens the game from that same
 * intent to confirm the expected board width loads.
 */
package com.dravador.rippleeffect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LevelSelectActivityTest {
    @Test
    public void launcherListsEveryPuzzleAndStartsTheTappedOne() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        // Proves the manifest's launcher entry is the level list and not the game screen.
        assertEquals(LevelSelectActivity.class.getName(), info.activityInfo.name);

        Class<? extends Activity> start = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        LevelSelectActivity levels = (LevelSelectActivity) Robolectric.buildActivity(start, launch).setup().get();
        ListView list = levels.getListView();
        // Five sizes of two puzzles each give ten rows; row 9 is the second puzzle of the last
        // size.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("5x5 Level 1", list.getAdapter().getItem(0));
        assertEquals("8x7 Level 2", list.getAdapter().getItem(9));

        // Position 5 is the sixth row: with two rows per size, that is sizeIndex 2 (7x6) and
        // levelId 1.
        list.performItemClick(null, 5, 5);
        Intent game = shadowOf(levels).getNextStartedActivity();
        assertEquals(MainGameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(2, game.getIntExtra("sizeIndex", -1));
        assertEquals(1, game.getIntExtra("levelId", -1));
        assertEquals(0, game.getIntExtra("type", -1));
        MainGameActivity opened = Robolectric.buildActivity(MainGameActivity.class, game).setup().get();
        // A 7x6 board has seven columns.
        assertEquals(7, opened.columns);
    }
}
