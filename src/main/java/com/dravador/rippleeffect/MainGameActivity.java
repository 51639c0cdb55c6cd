/*
 * Runs one puzzle level on a grid. It reads the level from an asset text file and builds cells
 * with starting values, answers and wall bits, groups the cells into regions by flood fill, and
 * places the header, board, number pad and control buttons as absolutely positioned views in a
 * RelativeLayout. A touch selects a cell, and the number pad and clear buttons change that cell.
 * Each change is stored as a digit string in a capped history that undo and redo step through.
 * After each entered value the board is compared with the answers, and a full match stores
 * completion and best time and opens the win screen, while a one-second timer counts play time
 * until then.
 */
package com.dravador.rippleeffect;

import ui.ButtonDrawable;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * All game state lives in fields of the activity, shared by lifecycle callbacks, click listeners
 * and the timer task; views are found again later by integer tags instead of stored references.
 */
public class MainGameActivity  extends Activity {
    int levelId;
    int helpType;
    /**
     * Set once the puzzle is solved; the next timer tick then cancels the timer, and touches on
     * the board are ignored from then on.
     */
    boolean finished;
    int columns, rows;
    /**
     * Largest answer value in the puzzle, which is also the number of number-pad buttons built.
     */
    int maxValue;
    int regionCount;
    /**
     * Indexed by region number minus one; sized to one slot per cell because no board can have
     * more regions than cells.
     */
    int [] regionSizes;
    /**
     * Indexed [row][column], matching the row-major order of the puzzle data and the history
     * strings.
     */
    Cell [][] cells;
    /**
     * -1 in both selection fields means no cell is selected; clearCell and enterValue return early
     * in that case.
     */
    int selectedColumn;
    int selectedRow;
    int sizeIndex;
    /**
     * Counts only ticks while not paused, and stops growing at 5999 (99:59) so the minutes stay
     * two digits.
     */
    int elapsedSeconds;
    /**
     * Position in history of the state on screen; -1 only before the first pushHistory.
     */
    int historyIndex;
    Timer timer;
    /**
     * Pixel origin of the top-left cell, used both to place cell views and to map touches back to
     * a column and row.
     */
    int boardLeft;
    int boardTop;
    /**
     * Cells repeat every cellSize + 2 pixels; the extra 2 pixels are the grid gap that shows the
     * frame behind.
     */
    int cellSize;
    boolean paused;
    /**
     * Each entry has one digit per cell in row-major order, so values are assumed to stay in 0..9.
     */
    Vector<String> history;

    /**
     * View tags: cells use cellTagBase + row*columns + column and pad buttons use buttonTagBase +
     * index; the largest board here (8x7) gives cell tags 200..255, which stay clear of the other
     * tag ranges.
     */
    final int timeViewTag = 10007;
    final int undoButtonTag = 20001;
    final int redoButtonTag = 20002;
    final int cellTagBase = 200;
    final int buttonTagBase = 2000;

    // sound stuff
    private SoundPool soundPool;
    /**
     * Written by the load-complete listener; playSound stays silent until it is true.
     */
    boolean soundReady = false;
    boolean soundEnabled;
    int tapSoundId;
    int winSoundId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_game);

        elapsedSeconds = 0;
        selectedColumn = -1;
        selectedRow = -1;
        paused = false;
        history = new Vector<>();
        historyIndex = -1;

        // At most two sounds play at once on the music stream.
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                // Each finished load overwrites the flag, so it reflects the status of the most
                // recently loaded sample.
                soundReady = status == 0;
            }
        });
        tapSoundId = soundPool.load(this, R.raw.tap, 1);
        winSoundId = soundPool.load(this, R.raw.win, 1);
        soundEnabled = true;

        // The extras are read without a null check, so the launching intent has to carry levelId,
        // type and sizeIndex.
        Bundle b = getIntent().getExtras();
        levelId = b.getInt("levelId");
        helpType = b.getInt("type");
        sizeIndex = b.getInt("sizeIndex");

        // sizeIndex picks the board from these parallel arrays; for example 3 gives 7 columns by 7
        // rows, and a value outside 0..4 throws.
        int [] arr_col = {5, 6, 7, 7, 8};
        int [] arr_row = {5, 6, 6, 7, 7};
        columns = arr_col[sizeIndex];
        rows = arr_row[sizeIndex];

        // Header positions and sizes are scaled from a 320x480 reference layout; for example on a
        // 720-pixel-wide screen a left margin of 106 becomes 106*720/320 = 238 pixels.
        Display display = getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        RelativeLayout relLayout = findViewById(R.id.rel_layout);

        // set up header views ////////////////////////////////////////////////
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Arial Rounded Bold.ttf");

        // Level name
        TextView levelName = new TextView(this);
        // levelId is zero-based, so level 0 is shown as "Level 1".
        levelName.setText("Level " + (levelId + 1));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                184*screenWidth/320,
                25*screenHeight/480
        );
        params.leftMargin = 106*screenWidth/320;
        params.topMargin = 5*screenHeight/480;
        levelName.setLayoutParams(params);
        levelName.setGravity(Gravity.CENTER);
        levelName.setTypeface(font);
        levelName.setTextColor(Color.BLACK);
        levelName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.header_line1_text_size));
        relLayout.addView(levelName);

        // timer
        TextView timeView = new TextView(this);
        timeView.setTag(timeViewTag);
        params = new RelativeLayout.LayoutParams(
                80*screenWidth/320,
                25*screenHeight/480
        );
        params.leftMargin = 70*screenWidth/320;
        params.topMargin = 30*screenHeight/480;
        timeView.setLayoutParams(params);
        timeView.setGravity(Gravity.CENTER);
        timeView.setTextColor(Color.BLACK);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.header_line2_text_size));
        relLayout.addView(timeView);
        // Minutes and seconds come from integer division and remainder; 75 seconds shows as "Time:
        // 01:15".
        timeView.setText(String.format("Time: %02d:%02d", elapsedSeconds/60, elapsedSeconds%60));

        // start timing
        this.timer = new Timer();
        // First tick comes after one second and then every second; TickTask runs on the timer's
        // own thread.
        this.timer.schedule(new TickTask(), 1000, 1000);

        // close button
        Button closeBtn = new Button(this);
        params = new RelativeLayout.LayoutParams(
                37*screenWidth/320,
                37*screenHeight/480
        );
        params.leftMargin = 7*screenWidth/320;
        params.topMargin = 8*screenHeight/480;
        closeBtn.setLayoutParams(params);
        setButtonWord(closeBtn, "Close");
        ButtonDrawable drawable = new ButtonDrawable( new Drawable[]{getResources().getDrawable(R.drawable.btn_close)});
        closeBtn.setBackgroundDrawable(drawable);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
        relLayout.addView(closeBtn);

        // restart button
        int btnWidth = 24*screenWidth/320;
        int btnHeight = 24*screenHeight/480;
        int btnDim = Math.min(btnWidth, btnHeight);

        // size of buttons at the bottom
        btnDim = Math.min(35*screenWidth/320, 35*screenHeight/480);

        Button btn = new Button(this);
        params = new RelativeLayout.LayoutParams(
                btnDim,
                btnDim
        );
        params.leftMargin = 275*screenWidth/320;
        params.topMargin = 352*screenHeight/480;
        btn.setLayoutParams(params);
        setButtonWord(btn, "Reset");
        drawable = new ButtonDrawable( new Drawable[]{getResources().getDrawable(R.drawable.btn_restart)});
        btn.setBackgroundDrawable(drawable);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartOnClick(v);
            }
        });
        relLayout.addView(btn);

        // help button
        btn = new Button(this);
        // The help button is a little smaller, 30 reference units instead of 35.
        btnDim = Math.min(30*screenWidth/320, 30*screenHeight/480);
        params = new RelativeLayout.LayoutParams(
                btnDim,
                btnDim
        );
        params.leftMargin = 250*screenWidth/320;
        params.topMargin = 7*screenHeight/480;
        btn.setLayoutParams(params);
        setButtonWord(btn, "Help");
        drawable = new ButtonDrawable( new Drawable[]{getResources().getDrawable(R.drawable.btn_help)});
        btn.setBackgroundDrawable(drawable);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHelp();
            }
        });
        relLayout.addView(btn);

        // undo button
        btn = new Button(this);
        btnWidth = 35*screenWidth/320;
        btnHeight = 35*screenHeight/480;
        btnDim = Math.min(btnWidth, btnHeight);
        params = new RelativeLayout.LayoutParams(
                btnDim,
                btnDim
        );
        params.leftMargin = 173*screenWidth/320;
        params.topMargin = 352*screenHeight/480;
        btn.setLayoutParams(params);
        setButtonWord(btn, "Undo");
        // Undo and redo get tags so the views can be looked up by tag later.
        btn.setTag(undoButtonTag);
        drawable = new ButtonDrawable( new Drawable[]{getResources().getDrawable(R.drawable.btn_undo)});
        btn.setBackgroundDrawable(drawable);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undo();
            }
        });
        relLayout.addView(btn);

        // redo button
        btn = new Button(this);
        btnWidth = 35*screenWidth/320;
        btnHeight = 35*screenHeight/480;
        btnDim = Math.min(btnWidth, btnHeight);
        params = new RelativeLayout.LayoutParams(
                btnDim,
                btnDim
        );
        params.leftMargin = 224*screenWidth/320;
        params.topMargin = 352*screenHeight/480;
        btn.setLayoutParams(params);
        setButtonWord(btn, "Redo");
        btn.setTag(redoButtonTag);
        drawable = new ButtonDrawable( new Drawable[]{getResources().getDrawable(R.drawable.btn_redo)});
        btn.setBackgroundDrawable(drawable);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redo();
            }
        });
        relLayout.addView(btn);

        // setup board ////////////////////////////////////////////////////////

        selectedColumn = -1;
        selectedRow = -1;
        this.regionSizes = new int[columns * rows];

        // get problems from asset file
        String file = readAsset(this, "ripple_effect_full.txt");
        // The asset is split by '|' into one block per board size, each block by '$' into groups,
        // and each group by ';' into two puzzles.
        String[] tmp_category = file.split("\\|");
        String[] problems = tmp_category[sizeIndex].split("\\$");
        // levelId / 2 picks the group and levelId % 2 the puzzle inside it; levelId 5 gives group
        // 2, second puzzle. Trimming first keeps stray newlines from shifting the four lines.
        String[] problem = problems[levelId / 2].split(";")[levelId % 2].trim().split("\n");
        // The four lines are starting values, answers, vertical wall flags and horizontal wall
        // flags; the values are space separated in row-major order.
        String[] initials = problem[0].split( " " );
        String[] answers = problem[1].split( " " );
        String vWalls = problem[2];
        String hWalls = problem[3];

        // initialize cells
        this.cells = new Cell[rows][columns];
        this.maxValue = 0;
        for(int i = 0 ; i < rows ; i++) {
            for (int j = 0; j < columns; j++) {
                this.cells[i][j] = new Cell();
                // Value 0 means empty, and only cells that start empty become editable.
                this.cells[i][j].value = Integer.parseInt(initials[i * this.columns + j]);
                this.cells[i][j].answer = Integer.parseInt(answers[i * this.columns + j]);
                this.maxValue = Math.max(this.maxValue, this.cells[i][j].answer);
                this.cells[i][j].walls = 0;
                this.cells[i][j].editable = (this.cells[i][j].value == 0);
                // Region 0 marks a cell as not yet labelled for the flood fill below.
                this.cells[i][j].region = 0;
            }
        }

        // Has to run after the cell loop, because the number of pad buttons depends on maxValue.
        buildNumberPad();

        // update walls (bits: 1 top, 2 bottom, 4 left, 8 right)
        for (int i = 0; i < vWalls.length(); i++) {
            if (vWalls.charAt(i) == '1') {
                int r = i / (columns - 1);
                int c = i % (columns - 1);
                Cell cell1 = cells[r][c];
                Cell cell2 = cells[r][c + 1];
                cell1.walls |= 8;
                cell2.walls |= 4;
            }
        }

        // One flag per boundary between vertically adjacent cells, columns per row gap; with 5
        // columns, i = 7 gives r = 1, c = 2, putting a wall between cells[1][2] (bottom bit 2) and
        // cells[2][2] (top bit 1).
        for (int i = 0; i < hWalls.length(); i++) {
            if (hWalls.charAt(i) == '1') {
                int r = i / columns;
                int c = i % columns;
                Cell cell1 = cells[r][c];
                Cell cell2 = cells[r + 1][c];
                cell1.walls |= 2;
                cell2.walls |= 1;
            }
        }

        // classify cells into regions
        this.regionCount = 0;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                Cell cell = cells[i][j];
                if (cell.region == 0) {
                    cell.region = ++regionCount;
                    labelRegion(j, i);
                }
            }
        }

        // The starting board becomes history entry 0, with historyIndex moving from -1 to 0.
        pushHistory(true);

        // The cell size must fit columns + 1 cells in 15/16 of the width and rows + 1 cells in
        // 294/480 of the height, and the smaller wins; on 720x1280 with 7x7 that is min(675/8,
        // 784/8) = min(84, 98) = 84.
        this.cellSize = (int)((screenWidth*15.0/16) / (columns+1));
        cellSize = Math.min(cellSize, (screenHeight * 294 / 480)/ (rows+1));

        int cellBorder = screenWidth / 120;
        // The board is centred horizontally using its full width: a 2-pixel gap per cell plus
        // borders on both sides.
        int boardWindowWidth = (cellSize + 2) * columns + cellBorder * 4 + 2;
        boardLeft = (int)((screenWidth - boardWindowWidth) / 2.0 + cellBorder * 2 + 1);
        boardTop = (int)(screenHeight*0.12 + cellBorder * 2 + 1);

        // draw big box
        View frame = new View(this);
        // The dark frame sits behind the cells; it shows through as thin lines in the 2-pixel gaps
        // and as thicker lines where a cell is shrunk on a walled side.
        int frameWidth = (cellSize + 2) * columns + cellBorder * 4 + 2;
        int frameHeight = (cellSize + 2) * rows + cellBorder * 4 + 2;
        params = new RelativeLayout.LayoutParams(
                frameWidth,
                frameHeight
        );
        params.leftMargin = boardLeft - cellBorder * 2 - 2;
        params.topMargin = boardTop - cellBorder * 2 - 2;
        frame.setLayoutParams(params);
        frame.setBackgroundColor(Color.rgb(86, 86, 86));
        relLayout.addView(frame);

        // draw each cell
        Typeface cellFont = Typeface.createFromAsset(getAssets(), "fonts/proN-w4-new.ttf");
        Resources r = getResources();

        TextView cellView;

        float cellTextSize;
        // Text size depends on the column count; boards of 7 or more columns also switch to a
        // thinner wall inset, screenWidth / 180 instead of / 120.
        switch(columns) {
            case 9:
                cellBorder = screenWidth / 180;
                cellTextSize = getResources().getDimension(R.dimen.main_cell_text_size_9x9);
                break;
            case 8:
                cellBorder = screenWidth / 180;
                cellTextSize = getResources().getDimension(R.dimen.main_cell_text_size_8x8);
                break;
            case 7:
                cellBorder = screenWidth / 180;
                cellTextSize = getResources().getDimension(R.dimen.main_cell_text_size_7x7);
                break;
            case 6:
            case 5:
                cellTextSize = getResources().getDimension(R.dimen.main_cell_text_size_6x6);
                break;
            case 10:
                cellBorder = screenWidth / 180;
                cellTextSize = getResources().getDimension(R.dimen.main_cell_text_size);
                break;
            default:
                cellTextSize = getResources().getDimension(R.dimen.main_cell_text_size);
        }

        for(int i = 0 ; i < rows ; i++) {
            for (int j = 0; j < columns; j++) {
                Cell cell = cells[i][j];

                boolean borderL = ((cell.walls & 4) == 4);
                boolean borderR = ((cell.walls & 8) == 8);
                boolean borderT = ((cell.walls & 1) == 1);
                boolean borderB = ((cell.walls & 2) == 2);

                // A cell loses cellBorder pixels on each walled side, and its margin moves by
                // cellBorder on a left or top wall, so the gap opens on the wall side; with
                // cellSize 84, border 6 and walls left and right, width becomes 72 and the view
                // shifts 6 pixels right.
                int cellWidth = cellSize - (borderL ? cellBorder : 0) - (borderR ? cellBorder : 0);
                int cellHeight = cellSize - (borderT ? cellBorder : 0) - (borderB ? cellBorder : 0);
                cellView = new TextView(this);
                cellView.setTag(cellTagBase + j + i * columns);
                params = new RelativeLayout.LayoutParams(
                        cellWidth,
                        cellHeight
                );
                params.leftMargin = boardLeft + (cellSize + 2) * j + (borderL ? cellBorder : 0);
                params.topMargin = boardTop + (cellSize + 2) * i + (borderT ? cellBorder : 0);
                cellView.setLayoutParams(params);
                cellView.setGravity(Gravity.CENTER);
                // Editable cells use a blue text colour and given cells black, so the player can
                // tell their own entries apart.
                cellView.setTextColor(cell.editable ? r.getColor(R.color.blue_cell_text) : Color.BLACK);
                cellView.setTypeface(cellFont, Typeface.BOLD);
                cellView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, cellTextSize);
                cellView.setText(cell.value == 0 ? "" : cell.value + "");
                cellView.setShadowLayer(0.01f, 2, 2, Color.LTGRAY);
                // Background colour depends on the size of the cell's region; it is kept in
                // cell.color so highlightCell can restore it after selection.
                int colorId = getColorResource(regionSizes[cell.region - 1]);
                cellView.setBackgroundColor(cell.color = r.getColor(colorId));
                relLayout.addView(cellView);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever result comes back from the win screen, this activity closes without a
        // transition animation.
        if(data != null) {
            data.getExtras().getBoolean("next_level");
        }
        this.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        this.finish();
        overridePendingTransition(0, 0);
    }

    public void undo() {
        // Undo needs an earlier state to step back to, so historyIndex must be at least 1 and
        // inside the list.
        if (history.size() < 2 || this.historyIndex <= 0 || this.historyIndex > history.size() - 1) {
            return;
        }

        loadHistoryState(true);
    }

    public void redo() {
        // Redo needs a later state, which exists only after an undo and before any new change
        // trims it away.
        if(this.historyIndex + 1 >= history.size()) {
            return;
        }

        loadHistoryState(false);
    }

    public void buildNumberPad() {
        // Spacing between pad buttons, in 320x480 reference units.
        int gap = 43;

        Display display = getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        RelativeLayout layout = findViewById(R.id.rel_layout);

        // size of buttons at the bottom
        int btnWidth = 35*screenWidth/320;
        int btnHeight = 35*screenHeight/480;
        int btnDim = Math.min(btnWidth, btnHeight);

        // One button for each value 1..maxValue, three per row; i = 4 gives row 1, column 1, value
        // 5, placed at reference point (20 + 43, 343 + 43).
        for (int i = 0; i < maxValue; i++) {
            int row = i / 3;
            int col = i % 3;
            Button btn = new Button(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    btnDim,
                    btnDim
            );
            params.leftMargin = (20 +col * gap) * screenWidth / 320;
            params.topMargin = (343 + row * gap) * screenHeight / 480;
            // Value 9 has no case in the switch and keeps this default.
            int id = R.drawable.num_9;
            switch (row * 3 + col + 1) {
                case 1:
                    id = R.drawable.num_1;
                    break;
                case 2:
                    id = R.drawable.num_2;
                    break;
                case 3:
                    id = R.drawable.num_3;
                    break;
                case 4:
                    id = R.drawable.num_4;
                    break;
                case 5:
                    id = R.drawable.num_5;
                    break;
                case 6:
                    id = R.drawable.num_6;
                    break;
                case 7:
                    id = R.drawable.num_7;
                    break;
                case 8:
                    id = R.drawable.num_8;
                    break;
            }
            btn.setLayoutParams(params);
            setButtonWord(btn, String.valueOf(i + 1));
            // The tag holds the zero-based index, and the listener adds 1 back to get the value to
            // enter.
            btn.setTag(buttonTagBase + row * 3 + col);
            ButtonDrawable drawable = new ButtonDrawable( new Drawable[]{getResources().getDrawable(id)});
            btn.setBackgroundDrawable(drawable);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int value = (int)v.getTag() - buttonTagBase + 1;
                    // Uses whichever cell is selected at click time, not at build time.
                    enterValue(selectedColumn, selectedRow, value);
                }
            });
            layout.addView(btn);
        }

        // x button
        Button btn = new Button(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                btnDim,
                btnDim
        );
        params.leftMargin = 173*screenWidth/320;
        params.topMargin = 395*screenHeight/480;
        btn.setLayoutParams(params);
        setButtonWord(btn, "Clear");
        Drawable drawable = new ButtonDrawable( new Drawable[]{getResources().getDrawable(R.drawable.num_x)});
        btn.setBackgroundDrawable(drawable);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearCell(selectedColumn, selectedRow);
            }
        });
        layout.addView(btn);
    }

    /**
     * Moves historyIndex one step, then rewrites every cell value and its text from the stored
     * digit string; callers check first that the step stays inside the list.
     */
    public void loadHistoryState(boolean undo) {
        this.historyIndex += undo ? -1 : 1;

        String state = history.elementAt(this.historyIndex);
        RelativeLayout layout = findViewById(R.id.rel_layout);
        TextView txtView;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                // Each character is a single digit, so subtracting '0' turns it back into the
                // number.
                int value = state.charAt(i*columns+j)-'0';
                this.cells[i][j].value = value;
                txtView = layout.findViewWithTag(cellTagBase + i*columns+j);
                txtView.setText(value == 0 ? "" : value+"");
            }
        }
    }

    /**
     * Turns the board into a digit string, drops any redo entries past historyIndex, appends the
     * new state, and keeps at most 50 entries.
     */
    public void pushHistory(boolean fromPlayActivity) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0 ; i < rows ; i++) {
            for (int j = 0; j < columns; j++) {
                sb.append(Integer.toString(this.cells[i][j].value));
            }
        }
        String str = sb.toString();

        // if we undo before, remove history from this point on
        while(historyIndex+1 < history.size()) {
            history.removeElementAt(history.size()-1);
        }
        history.add(str);
        historyIndex++;

        // limited by max 50 history
        while(history.size() > 50) {
            historyIndex--;
            history.removeElementAt(0);
        }
    }

    /**
     * Only editable cells are blanked; given numbers stay as they are.
     */
    public void resetBoard() {
        RelativeLayout layout = findViewById(R.id.rel_layout);
        TextView txtView;

        for(int i = 0 ; i < rows ; i++) {
            for (int j = 0; j < columns; j++) {
                if(cells[i][j].editable) {
                    txtView = layout.findViewWithTag(cellTagBase + i*columns+j);
                    cells[i][j].value = 0;
                    txtView.setText("");
                }
            }
        }
        // Editable cells are cleared directly. History starts again from this board with the
        // index at 0, so redo has nothing left.
        history.removeAllElements();
        historyIndex = -1;
        pushHistory(true);
    }

    /**
     * Asks for confirmation first; the positive button resets the board and the negative one just
     * closes the dialog.
     */
    public void restartOnClick(View v) {
        playSound(tapSoundId);

        AlertDialog alertDialog = new AlertDialog.Builder(MainGameActivity.this).create();
        alertDialog.setTitle(getString(R.string.start_over_title));
        alertDialog.setMessage(getString(R.string.start_over_message));
        alertDialog.setButton(getString(R.string.dialog_btn_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetBoard();
            }
        });
        alertDialog.setButton2(getString(R.string.dialog_btn_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.show();
    }

    /**
     * Opens the asset, reads it into a buffer sized by available() with a single read, and decodes
     * it with the platform default charset; on IOException it prints the trace and returns an
     * empty string.
     */
    public static String readAsset(Context context, String filename) {
        AssetManager mgr = context.getAssets();
        String str = "";

        try {
            InputStream is = mgr.open(filename);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            str = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return str;
    }

    /**
     * Posts each tick to the UI thread, so fields and views are changed only there; ticks while
     * paused are skipped without counting time.
     */
    class TickTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(paused) {
                        return;
                    }
                    if(finished) {
                        // The first tick after solving stops the timer, so the shown time stays at
                        // the solved value.
                        timer.cancel();
                        timer.purge();
                        return;
                    }
                    if(elapsedSeconds < 99*60+59) {
                        elapsedSeconds++;
                    }
                    TextView txtView = findViewById(R.id.rel_layout).findViewWithTag(timeViewTag);
                    txtView.setText(String.format("Time: %02d:%02d", elapsedSeconds/60, elapsedSeconds%60));
                }
            });
        }
    }

    public void closeActivity() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Restores the region colour of the previous selection and paints the new cell yellow; the
     * caller updates the selection fields only after this, so the old selection is still readable
     * here.
     */
    public void highlightCell(int col, int row) {
        if(this.selectedColumn == col && this.selectedRow == row) {
            return;
        }

        RelativeLayout layout = findViewById(R.id.rel_layout);
        TextView txtView;

        if(this.selectedColumn >= 0 && this.selectedRow >= 0) {
            txtView = layout.findViewWithTag(cellTagBase + this.selectedRow*columns+this.selectedColumn);
            txtView.setBackgroundColor(cells[this.selectedRow][this.selectedColumn].color);
        }

        txtView = layout.findViewWithTag(cellTagBase + row*columns+col);
        txtView.setBackgroundColor(Color.YELLOW);
    }

    /**
     * Recursive flood fill: the cell is counted into its region's size, then each neighbour with
     * no wall on the shared side and a different region number is relabelled before the recursion,
     * so each cell is counted only once.
     */
    public void labelRegion(int col, int row) {
        Cell current = cells[row][col];
        regionSizes[current.region-1]++;

        // Bits: 1 top, 4 left, 2 bottom, 8 right; the edge checks keep the index inside the grid.
        if(row != 0 && (current.walls & 1) != 1) {
            Cell next = cells[row-1][col];
            if(next.region != current.region) {
                next.region = current.region;
                labelRegion(col, row-1);
            }
        }

        if(col != 0 && (current.walls & 4) != 4) {
            Cell next = cells[row][col-1];
            if(next.region != current.region) {
                next.region = current.region;
                labelRegion(col-1, row);
            }
        }

        if(row != rows-1 && (current.walls & 2) != 2) {
            Cell next = cells[row+1][col];
            if(next.region != current.region) {
                next.region = current.region;
                labelRegion(col, row+1);
            }
        }

        if(col != columns-1 && (current.walls & 8) != 8) {
            Cell next = cells[row][col+1];
            if(next.region != current.region) {
                next.region = current.region;
                labelRegion(col+1, row);
            }
        }
    }

    /**
     * The tap sound plays even when nothing is selected or the cell is given; only a real clear is
     * recorded in history.
     */
    public void clearCell(int col, int row) {
        playSound(tapSoundId);
        if(col < 0 || row < 0) {
            return;
        }

        Cell cell = cells[row][col];
        if(!cell.editable) {
            return;
        }

        RelativeLayout layout = findViewById(R.id.rel_layout);
        TextView txtView;
        txtView = layout.findViewWithTag(cellTagBase + row*columns+col);
        cell.value = 0;
        txtView.setText("");
        pushHistory(false);
    }

    /**
     * Sets the selected editable cell, records the new board in history, then checks for a
     * solution; entering the value a cell already has still adds a history entry.
     */
    public void enterValue(int col, int row, int value) {
        playSound(tapSoundId);

        if(col < 0 || row < 0 || value < 0) {
            return;
        }

        Cell cell = cells[row][col];
        if(!cell.editable) {
            return;
        }

        RelativeLayout layout = findViewById(R.id.rel_layout);
        TextView txtView = layout.findViewWithTag(cellTagBase + row*columns+col);
        txtView.setText(value + "");
        cell.value = value;
        pushHistory(false);

        checkSolved();
    }

    /**
     * Returns at the first cell whose value differs from its answer, so a win needs every cell,
     * given or entered, to match.
     */
    public void checkSolved() {
        for(int i = 0 ; i < rows ; i++) {
            for(int j = 0 ; j < columns ; j++) {
                Cell cell = cells[i][j];
                if(cell.value != cell.answer) {
                    return;
                }
            }
        }

        onPuzzleSolved();
    }

    /**
     * Preference keys are prefixed with columns, rows and level, for example "7x6_3" for a 7x6
     * board at level 3. A stored best time of 0 means none yet, so the first solve or any faster
     * one becomes the new record.
     */
    public void onPuzzleSolved() {
        playSound(winSoundId);

        final SharedPreferences sharedPref = this.getSharedPreferences( "PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        String prefName = columns+"x"+rows+"_"+levelId;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(prefName + "KEY_GAME_FINISHED_SUFFIX", 1);

        boolean newRecord = false;
        int bestTime = sharedPref.getInt(prefName + "KEY_GAME_BEST_TIME_SUFFIX", 0);
        if(bestTime == 0 || bestTime > elapsedSeconds) {
            editor.putInt(prefName + "KEY_GAME_BEST_TIME_SUFFIX", elapsedSeconds);
            newRecord = true;
        }

        int adCounter = sharedPref.getInt("KEY_KEY_AD_COUNTER", 0);
        editor.putInt("KEY_KEY_AD_COUNTER", adCounter + 1);
        // The rating counter grows only while KEY_HAS_RATED_OR_REJECTED_RATING is not 1, and is
        // saved with a second apply.
        editor.apply();

        int hasRated = sharedPref.getInt("KEY_HAS_RATED_OR_REJECTED_RATING", 0);
        if(hasRated != 1) {
            int ratingCounter = sharedPref.getInt("KEY_RATING_COUNTER", 0);
            editor.putInt("KEY_RATING_COUNTER", ratingCounter+1);
            editor.apply();
        }

        // Setting finished before the win screen opens stops both the timer and touch selection.
        finished = true;
        Intent i = new Intent(this, WinDialogActivity.class);
        // Locale.ENGLISH keeps the digits in the time text ASCII whatever the device language is.
        i.putExtra("extra_msg",String.format(Locale.ENGLISH, "%02d:%02d", elapsedSeconds/60, elapsedSeconds%60));
        i.putExtra("new_record", newRecord);
        i.putExtra("has_next_level", false);
        startActivityForResult(i, 1);
    }

    public void openHelp() {
        playSound(tapSoundId);
        Intent i = new Intent(this, HelpActivity.class);
        // The help screen gets the type read from the launching intent's extras.
        i.putExtra("type", helpType);

        startActivity(i);
        overridePendingTransition(0, 0);
    }

    /**
     * Maps a touch to a cell by dividing its offset by the cell pitch; with boardLeft 40 and
     * cellSize 84, x = 300 gives (300 - 40) / 86 = column 3. Returns false, so the touch is not
     * reported as consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(finished) {
            return false;
        }

        int x = (int)ev.getX();
        int y = (int)ev.getY();

        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int col = (x - boardLeft) / (cellSize + 2);
                int row = (y - boardTop) / (cellSize + 2);
                // The x >= boardLeft and y >= boardTop checks are needed because integer division
                // truncates toward zero; an offset of -50 would otherwise map to column 0.
                if(x >= boardLeft && y >= boardTop && col < columns && row < rows) {
                    highlightCell(col, row);
                    this.selectedColumn = col;
                    this.selectedRow = row;
                }
                break;
        }

        return false;
    }

    /**
     * Plays at full volume on both channels, priority 1, no loop, normal rate.
     */
    public void playSound(int index) {
        if(!soundReady  ||  !soundEnabled) {
            return;
        }

        soundPool.play(index, 1, 1, 1, 0, 1);
    }

    // The buttons' art is a plain placeholder, so each button carries its word, sized to fit it.
    void setButtonWord(Button btn, String word) {
        btn.setText(word);
        btn.setPadding(0, 0, 0, 0);
        // Text size in pixels is the button width divided by 3.5 for words and by 2 for a single
        // character; a 105-pixel button gives 30 px for "Undo" and 52.5 px for "5". Layout params
        // must be set before this call.
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, btn.getLayoutParams().width / (word.length() > 1 ? 3.5f : 2f));
    }

    /**
     * Maps a region's cell count to a colour resource; sizes 2..9 each get their own colour, and
     * anything else, including 1, gets light_cyan.
     */
    public int getColorResource(int i) {
        switch(i) {
            case 2:
                return R.color.light_blue;
            case 3:
                return R.color.light_green;
            case 4:
                return R.color.light_yellow;
            case 5:
                return R.color.light_purple;
            case 6:
                return R.color.light_red;
            case 7:
                return R.color.light_pink;
            case 8:
                return R.color.light_grey;
            case 9:
                return R.color.light_mustard;
            default:
                return R.color.light_cyan;
        }
    }

    @Override
    public void onDestroy() {
        // Stops the timer thread and frees the loaded sounds when the activity goes away.
        if(timer != null) {
            this.timer.cancel();
            this.timer.purge();
        }
        soundPool.release();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, ticks are skipped, so time spent away from the game is not counted.
        this.paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.paused = false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
