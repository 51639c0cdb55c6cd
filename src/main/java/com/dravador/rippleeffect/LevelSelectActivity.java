/*
 * Builds the launcher list by counting the puzzles in the bundled asset text, then sends each
 * tapped row's size and level to the game screen. onCreate adds to names and levels in the same
 * order, so a row's position indexes levels directly in onListItemClick. Nothing is stored beyond
 * those two lists.
 */
package com.dravador.rippleeffect;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Vector;

/**
 * The launcher screen: one row per puzzle in the asset file, each starting MainGameActivity.
 */
public class LevelSelectActivity extends ListActivity {
    // sizeIndex and levelId of each row, in list order
    Vector<int[]> levels = new Vector<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Indexed by sizeIndex, so the asset must have at most five "|" sections or the lookup
        // throws.
        String[] sizeNames = {"5x5", "6x6", "7x6", "7x7", "8x7"};
        Vector<String> names = new Vector<>();
        // Split as MainGameActivity splits the file: "|" by sizeIndex, "$" by block, ";" by puzzle.
        String[] categories = MainGameActivity.readAsset(this, "ripple_effect_full.txt").split("\\|");
        for (int sizeIndex = 0; sizeIndex < categories.length; sizeIndex++) {
            String[] blocks = categories[sizeIndex].split("\\$");
            for (int block = 0; block < blocks.length; block++) {
                int count = blocks[block].split(";").length;
                for (int p = 0; p < count; p++) {
                    // Each block counts as two puzzle slots, so block 1, puzzle 0 gives levelId 2
                    // and the label "Level 3".
                    int levelId = block * 2 + p;
                    names.add(sizeNames[sizeIndex] + " Level " + (levelId + 1));
                    levels.add(new int[]{sizeIndex, levelId});
                }
            }
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent i = new Intent(this, MainGameActivity.class);
        // The row position from the click indexes levels, which was filled in the same order as
        // the adapter's names.
        i.putExtra("sizeIndex", levels.get(position)[0]);
        i.putExtra("levelId", levels.get(position)[1]);
        i.putExtra("type", 0);
        startActivity(i);
    }
}
