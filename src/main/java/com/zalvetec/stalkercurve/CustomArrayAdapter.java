package com.zalvetec.stalkercurve;

import android.content.Context;

import java.util.Vector;

/**
 * The movie category list: the category_text_item_list rows of CustomSeriesCatAdapter, one for
 * each category's title.
 */
public class CustomArrayAdapter extends CustomSeriesCatAdapter {

    public CustomArrayAdapter(Context context, Vector<VodCategory> categories) {
        super(context, MediaCategory.titles(categories));
    }
}
