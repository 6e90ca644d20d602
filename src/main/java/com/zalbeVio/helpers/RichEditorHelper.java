/*
 * Gives the passed editor a fixed height and padding and sets click listeners on four buttons
 * found under root, each calling the matching formatting method on that editor.
 */
package com.zalbeVio.helpers;

import android.view.View;

import com.zalbeVio.R;

import jp.wasabeef.richeditor.RichEditor;

/**
 * Sets up the notes editor and joins the formatting buttons of its toolbar to it.
 */
public class RichEditorHelper {

    /**
     * root must contain all four button ids; findViewById returns null otherwise, and setting a
     * listener then throws. Calling it again replaces the listeners, and the same editor is
     * returned.
     */
    public static RichEditor getInstance(View root, final RichEditor editor) {
        editor.setEditorHeight(200);
        editor.setPadding(8, 8, 8, 8);
        root.findViewById(R.id.rich_editor_bold).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.setBold();
            }
        });
        root.findViewById(R.id.rich_editor_italic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.setItalic();
            }
        });
        root.findViewById(R.id.rich_editor_underline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.setUnderline();
            }
        });
        root.findViewById(R.id.rich_editor_bullets).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.setBullets();
            }
        });
        return editor;
    }
}
