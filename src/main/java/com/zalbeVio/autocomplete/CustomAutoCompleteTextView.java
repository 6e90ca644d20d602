package com.zalbeVio.autocomplete;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.zalbeVio.ShareGallery;

import java.util.List;

/**
 * Autocomplete view that completes the last hashtag or tag being typed and
 * limits the dropdown height so that longer lists become scrollable.
 */
public class CustomAutoCompleteTextView extends AutoCompleteTextView
{

    // The maximum number of dropdown items used to size the dropdown
    private static final int DROPDOWN_LIST_COUNT = 2;
    /**
     * True splits on spaces (hashtags), false on ", " (tags).
     */
    private boolean isHashTag = true;

    /**
     * Must be set through setIsHashTag before any completion, since replaceText calls it directly.
     */
    private ShareGallery shareGallery;

    public CustomAutoCompleteTextView(Context context)
    {
        super(context);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle)
    {

        super(context, attrs, defStyle);
    }

    /**
     * Replaces the text in the autocompleteview with the text the user selected
     * from the dropdown list: the word the user was currently typing is replaced
     * by the selected hashtag or tag.
     * The string in "complete" is the hashtag or tag that the user selected, for instance "#duck"
     * The string in Text is the current text that the user is editing, for instance " #dac"
     * The method replaces the "#dac" by the "#duck"
     */
    @Override
    protected void replaceText(CharSequence complete)
    {
        String separator;
        List<String> list;
        if (isHashTag){
            // hashtags are delimited by a space
            separator = " ";
            list = shareGallery.getHashTagListFromString(getText().toString());
        } else {
            // tags are delimited by a comma
            separator = ", ";
            list = shareGallery.getTagListFromString(getText().toString());
        }

        // With zero or one entry the whole text is replaced, for example "#dac" becomes "#duck ".
        if (list.size() <= 1){
            setText(complete + separator);
        } else {
            // replace the current string that ends the hashTags with the complete hashTag
            String text = getText().toString();
            setText(text.substring(0, text.lastIndexOf(separator + list.get(list.size() - 1))) + separator + complete + separator);
        }
        // move the cursor to the end of the complete string
        int position = getText().length();
        setSelection(position);
    }


    public void setIsHashTag(boolean isHashTag, ShareGallery shareGallery){
        this.isHashTag = isHashTag;
        this.shareGallery = shareGallery;
    }
    /**
     * Sizes the dropdown for at most 2 items, each twice the height of this view,
     * so that longer lists scroll while still hinting that more options exist
     */
    @Override
    public void onFilterComplete(int count)
    {
        int itemToDisplay = (count <= DROPDOWN_LIST_COUNT) ? count : DROPDOWN_LIST_COUNT;

        int heightOfItem = this.getMeasuredHeight();
        // Example: with 5 results and a 40 px view, 2 * 40 * 2 + 2 = 162 px.
        setDropDownHeight(itemToDisplay * heightOfItem * 2 + 2);

        super.onFilterComplete(count);
    }


}
