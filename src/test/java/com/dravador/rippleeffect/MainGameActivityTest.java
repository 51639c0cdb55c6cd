/*
 * Drives the game activity under Robolectric as a player would. Each test builds it from an intent
 * carrying sizeIndex, levelId and type, finds cells and keys by their view tags, and taps the
 * board by turning a row and column into screen coordinates. The tests cover drawing, selection,
 * number entry, clear, the undo history, reset, the timer, the win flow with saved records, help,
 * closing and sounds. The helpers share the controller and game fields, so open must run before
 * any helper, and close takes the activity down after each test unless it is already destroyed.
 */
package com.dravador.rippleeffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainGameActivityTest {
    /**
     * Kept so close can walk the lifecycle down; every open replaces it.
     */
    ActivityController<MainGameActivity> controller;
    MainGameActivity game;

    void open(int sizeIndex, int levelId) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainGameActivity.class)
                .putExtra("levelId", levelId).putExtra("type", 0).putExtra("sizeIndex", sizeIndex);
        // setup runs create, start and resume, so the board, pad and timer exist before a test
        // acts.
        controller = Robolectric.buildActivity(MainGameActivity.class, i).setup();
        game = controller.get();
    }

    @After
    public void close() {
        // everyPuzzleOfEverySizeOpens ends with its own close, so this hook then sees a destroyed
        // activity and must not run the lifecycle again.
        if (!game.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    RelativeLayout layout() {
        return game.findViewById(R.id.rel_layout);
    }

    TextView cell(int row, int col) {
        // Cells are tagged cellTagBase plus the row-major index, so on a 7-column board (1, 2) is
        // cellTagBase + 9.
        return layout().findViewWithTag(game.cellTagBase + row * game.columns + col);
    }

    String text(int row, int col) {
        return cell(row, col).getText().toString();
    }

    int background(int row, int col) {
        // Assumes a cell background is a ColorDrawable; any other drawable makes the cast fail.
        return ((ColorDrawable) cell(row, col).getBackground()).getColor();
    }

    int color(int id) {
        return game.getResources().getColor(id);
    }

    View find(String text) {
        // Searches only the layout's direct children for exact text and returns null when none
        // matches, so tests can assert a label is missing.
        for (int i = 0; i < layout().getChildCount(); i++) {
            View v = layout().getChildAt(i);
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
                return v;
            }
        }
        return null;
    }

    void click(String word) {
        find(word).performClick();
    }

    void press(int value) {
        // Number key n is tagged buttonTagBase + n - 1.
        layout().findViewWithTag(game.buttonTagBase + value - 1).performClick();
    }

    void touchAt(int x, int y) {
        // Sent through dispatchTouchEvent so the activity's own touch handling maps the point to a
        // cell.
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    void touch(int row, int col) {
        // Each cell takes cellSize plus a 2 pixel gap, so the centre of column c is boardLeft +
        // (cellSize + 2) * c + cellSize / 2; with cellSize 40, column 3 lies at boardLeft + 146.
        touchAt(game.boardLeft + (game.cellSize + 2) * col + game.cellSize / 2,
                game.boardTop + (game.cellSize + 2) * row + game.cellSize / 2);
    }

    void enter(int row, int col, int value) {
        touch(row, col);
        press(value);
    }

    void idle() {
        // Runs main-thread work that has been posted, such as dialog clicks and timer display
        // updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Enters every answer, the bottom-right cell (empty in the 5x5 puzzles used) last and with the given value.
    void solve(Integer last) {
        for (int r = 0; r < game.rows; r++) {
            for (int c = 0; c < game.columns; c++) {
                // Givens are not editable and are skipped; the bottom-right cell is held back so
                // the caller controls the final entry.
                if (game.cells[r][c].editable && !(r == game.rows - 1 && c == game.columns - 1)) {
                    enter(r, c, game.cells[r][c].answer);
                }
            }
        }
        // A null last enters the true answer and solves the board; any other value leaves it one
        // cell from solved.
        enter(game.rows - 1, game.columns - 1, last == null ? game.cells[game.rows - 1][game.columns - 1].answer : last);
    }

    @Test
    public void opensLevelWithBoardPadAndControls() {
        // sizeIndex 2 is the 7x6 board: seven columns and six rows.
        open(2, 1);
        assertNotNull(find("Level 2"));
        assertNotNull(find("Time: 00:00"));
        // 7x6: the last cell has tag 241, nothing beyond it
        assertNotNull(cell(5, 6));
        assertNull(layout().findViewWithTag(game.cellTagBase + 42));
        // givens in black, empty cells for the player in blue
        assertEquals("1", text(0, 4));
        assertEquals("3", text(1, 4));
        assertEquals("1", text(4, 4));
        assertEquals(Color.BLACK, cell(0, 4).getCurrentTextColor());
        assertEquals("", text(0, 0));
        assertEquals(color(R.color.blue_cell_text), cell(0, 0).getCurrentTextColor());
        // regions of 2, 3, 4, 5 and 1 cells
        assertEquals(color(R.color.light_blue), background(0, 0));
        assertEquals(color(R.color.light_green), background(0, 2));
        assertEquals(color(R.color.light_yellow), background(1, 0));
        assertEquals(color(R.color.light_purple), background(1, 3));
        assertEquals(color(R.color.light_cyan), background(3, 0));
        // a wall below (0,0) and right of (0,1), none between them
        assertEquals(game.cellSize, cell(0, 0).getLayoutParams().width);
        // A wall shows as a shortened side: a smaller height for a wall below, a smaller width for
        // a wall on the right.
        assertTrue(cell(0, 0).getLayoutParams().height < game.cellSize);
        assertTrue(cell(0, 1).getLayoutParams().width < game.cellSize);
        // keys 1 to the largest answer, 5 here
        for (int n = 1; n <= 5; n++) {
            assertEquals(n + "", ((Button) layout().findViewWithTag(game.buttonTagBase + n - 1)).getText().toString());
        }
        assertNull(layout().findViewWithTag(game.buttonTagBase + 5));
        for (String word : new String[]{"Clear", "Undo", "Redo", "Reset", "Help", "Close"}) {
            assertTrue(word, find(word) instanceof Button);
        }
    }

    @Test
    public void everyPuzzleOfEverySizeOpens() {
        // Expected sizes for sizeIndex 0 to 4, matching the launcher's labels, which give columns
        // first.
        int[] columns = {5, 6, 7, 7, 8};
        int[] rows = {5, 6, 6, 7, 7};
        for (int s = 0; s < 5; s++) {
            for (int levelId = 0; levelId < 2; levelId++) {
                open(s, levelId);
                assertEquals(columns[s], game.columns);
                assertEquals(rows[s], game.rows);
                assertNotNull(find("Level " + (levelId + 1)));
                assertNotNull(cell(rows[s] - 1, columns[s] - 1));
                // Each board is destroyed before the next open, because open overwrites controller
                // and game.
                close();
            }
        }
    }

    @Test
    public void touchSelectsOneCellAndIgnoresTouchesOffTheBoard() {
        open(2, 1);
        touch(0, 0);
        // Yellow marks the selection; touching another cell moves it there and gives the old cell
        // its region colour back.
        assertEquals(Color.YELLOW, background(0, 0));
        touch(1, 0);
        assertEquals(color(R.color.light_blue), background(0, 0));
        assertEquals(Color.YELLOW, background(1, 0));
        // just left of, above, right of and below the board
        touchAt(game.boardLeft - 5, game.boardTop + 5);
        touchAt(game.boardLeft + 5, game.boardTop - 5);
        // Seven columns and six rows of cellSize + 2 place these points just past the right and
        // bottom edges.
        touchAt(game.boardLeft + (game.cellSize + 2) * 7 + 5, game.boardTop + 5);
        touchAt(game.boardLeft + 5, game.boardTop + (game.cellSize + 2) * 6 + 5);
        assertEquals(color(R.color.light_blue), background(0, 0));
        // None of the off-board touches moved the selection away from (1, 0).
        assertEquals(1, game.selectedRow);
        assertEquals(0, game.selectedColumn);
    }

    @Test
    public void numberKeyFillsOnlyASelectedEditableCell() {
        open(2, 1);
        press(2);
        // With nothing selected the key changes nothing, so the history still holds only the
        // starting board.
        assertEquals(1, game.history.size());
        // (0, 4) is a given 1, so entering a value there is ignored.
        enter(0, 4, 2);
        assertEquals("1", text(0, 4));
        assertEquals(1, game.cells[0][4].value);
        enter(0, 0, 2);
        assertEquals("2", text(0, 0));
        assertEquals(2, game.cells[0][0].value);
    }

    @Test
    public void clearEmptiesTheSelectedCell() {
        open(2, 1);
        enter(0, 0, 2);
        click("Clear");
        assertEquals("", text(0, 0));
        assertEquals(0, game.cells[0][0].value);
        // Clear on a given leaves its number in place.
        touch(0, 4);
        click("Clear");
        assertEquals("1", text(0, 4));
    }

    @Test
    public void undoAndRedoStepThroughMoves() {
        open(2, 1);
        click("Undo");
        // Undo on the starting board stays at index 0.
        assertEquals(0, game.historyIndex);
        enter(0, 0, 2);
        enter(0, 1, 1);
        click("Undo");
        assertEquals("", text(0, 1));
        assertEquals("2", text(0, 0));
        click("Redo");
        assertEquals("1", text(0, 1));
        // Redo at the newest board does nothing.
        click("Redo");
        assertEquals("1", text(0, 1));
        // Three undos after two moves stop at the starting board rather than going below it.
        click("Undo");
        click("Undo");
        click("Undo");
        assertEquals("", text(0, 0));
        // a new move drops what redo had
        enter(0, 2, 3);
        click("Redo");
        assertEquals("", text(0, 0));
        assertEquals("3", text(0, 2));
        // at most 50 boards are kept
        for (int n = 0; n < 60; n++) {
            enter(0, 0, n % 5 + 1);
        }
        // Sixty moves overflow the cap, so the oldest boards are dropped and sixty undos end at
        // index 0 instead of going past it.
        assertEquals(50, game.history.size());
        for (int n = 0; n < 60; n++) {
            click("Undo");
        }
        assertEquals(0, game.historyIndex);
    }

    @Test
    public void restartAsksThenEmptiesEveryPlayerCell() {
        open(2, 1);
        enter(0, 0, 2);
        click("Reset");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button cancels the reset, so the entry stays.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("2", text(0, 0));

        // after more moves than the history holds, restart still starts the history from the empty board
        for (int n = 0; n < 60; n++) {
            enter(0, 1, n % 5 + 1);
        }
        click("Reset");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", text(0, 0));
        assertEquals("", text(0, 1));
        assertEquals("1", text(0, 4));
        // After reset the history holds one board, the empty one, so the later undo returns to it.
        assertEquals(1, game.history.size());
        enter(0, 2, 3);
        click("Undo");
        assertEquals("", text(0, 0));
        assertEquals("", text(0, 1));
        assertEquals("", text(0, 2));
    }

    @Test
    public void timeCountsWhileInFrontAndStops() throws InterruptedException {
        open(0, 0);
        // Waits up to about three seconds (60 × 50 ms) for the real timer's first tick, running
        // posted UI work after each sleep.
        for (int n = 0; n < 60 && game.elapsedSeconds == 0; n++) {
            Thread.sleep(50);
            idle();
        }
        assertNotNull(find("Time: 00:01"));
        // The timer is cancelled so later ticks come only from TickTask runs made here.
        game.timer.cancel();

        controller.pause();
        // A tick while paused does not count; after resume the next tick does.
        game.new TickTask().run();
        assertNotNull(find("Time: 00:01"));
        controller.resume();
        game.new TickTask().run();
        assertNotNull(find("Time: 00:02"));

        game.elapsedSeconds = 99 * 60 + 58;
        // From 5998 seconds (99:58) one tick reaches 99:59 and the second leaves it there, so the
        // clock stops at 99:59.
        game.new TickTask().run();
        game.new TickTask().run();
        assertNotNull(find("Time: 99:59"));

        game.elapsedSeconds = 10;
        game.finished = true;
        // Once the game is finished, a tick leaves the count unchanged.
        game.new TickTask().run();
        assertEquals(10, game.elapsedSeconds);
    }

    @Test
    public void solveSavesTimesAndWinScreenClosesTheGame() {
        open(0, 0);
        game.elapsedSeconds = 75;
        int answer = game.cells[4][4].answer;
        // The last cell gets a wrong value first, so no win screen starts; pressing the right key
        // on the still-selected cell then completes the board.
        solve(answer == 1 ? 2 : 1);
        assertNull(shadowOf(game).getNextStartedActivity());
        press(answer);

        Intent win = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(WinDialogActivity.class.getName(), win.getComponent().getClassName());
        // 75 seconds is shown as 01:15.
        assertEquals("01:15", win.getStringExtra("extra_msg"));
        assertTrue(win.getBooleanExtra("new_record", false));
        SharedPreferences prefs = game.getSharedPreferences("PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        // Records are stored under keys built from the size name and level, here 5x5 and 0.
        assertEquals(1, prefs.getInt("5x5_0KEY_GAME_FINISHED_SUFFIX", 0));
        assertEquals(75, prefs.getInt("5x5_0KEY_GAME_BEST_TIME_SUFFIX", 0));
        // touches no longer select once solved
        touch(0, 0);
        // Selection stays at the last entered cell (4, 4) because touches are ignored after
        // solving.
        assertEquals(4, game.selectedRow);

        // the win screen shows the time and the record; its button closes it and the game
        WinDialogActivity dialog = Robolectric.buildActivity(WinDialogActivity.class, win).setup().get();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.win_record).getVisibility());
        assertTrue(((TextView) dialog.findViewById(R.id.win_time)).getText().toString().contains("01:15"));
        dialog.findViewById(R.id.win_ok).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertFalse(shadowOf(dialog).getResultIntent().getBooleanExtra("next_level", true));
        // Passing the dialog's result back to the game makes it finish.
        shadowOf(game).receiveResult(win, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        assertTrue(game.isFinishing());
        close();

        // a slower solve of the same level is no record; back on the win screen still closes the game
        open(0, 0);
        game.elapsedSeconds = 90;
        solve(null);
        win = shadowOf(game).getNextStartedActivityForResult().intent;
        // 90 seconds does not beat the stored 75, so there is no record and the best time stays.
        assertFalse(win.getBooleanExtra("new_record", true));
        assertEquals(75, prefs.getInt("5x5_0KEY_GAME_BEST_TIME_SUFFIX", 0));
        // The counter has gone up once for each of the two solves in this test.
        assertEquals(2, prefs.getInt("KEY_KEY_AD_COUNTER", 0));
        dialog = Robolectric.buildActivity(WinDialogActivity.class, win).setup().get();
        assertEquals(View.GONE, dialog.findViewById(R.id.win_record).getVisibility());
        // A canceled result with no data, as when back closes the win screen, also finishes the
        // game.
        shadowOf(game).receiveResult(win, Activity.RESULT_CANCELED, null);
        assertTrue(game.isFinishing());
    }

    @Test
    public void helpOpensTheRules() {
        open(0, 0);
        click("Help");
        Intent help = shadowOf(game).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(0, help.getIntExtra("type", -1));
        HelpActivity screen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        // Reads the help screen's rendered text for a phrase from the rules.
        assertTrue(shadowOf(screen.getWindow().getDecorView()).innerText().contains("region of n cells"));
    }

    @Test
    public void closeButtonAndBackCloseTheGame() {
        open(0, 0);
        click("Close");
        assertTrue(game.isFinishing());
        close();
        open(0, 0);
        game.onBackPressed();
        assertTrue(game.isFinishing());
    }

    @Test
    public void soundsPlayOnceLoaded() {
        open(0, 0);
        // Reads the game's soundPool field by reflection to reach Robolectric's shadow of the
        // pool.
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(game, "soundPool"));
        enter(0, 0, 1);
        // No sound plays until the pool reports the resource as loaded.
        assertFalse(pool.wasResourcePlayed(R.raw.tap));
        pool.notifyResourceLoaded(R.raw.tap, true);
        pool.notifyResourceLoaded(R.raw.win, true);
        enter(0, 0, 1);
        assertTrue(pool.wasResourcePlayed(R.raw.tap));
        // A plain entry plays only the tap; the win sound plays once the board is solved.
        assertFalse(pool.wasResourcePlayed(R.raw.win));
        solve(null);
        assertTrue(pool.wasResourcePlayed(R.raw.win));
    }
}
