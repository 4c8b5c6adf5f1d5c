package com.zalvetec.stalkercurve;

import android.content.Context;

import java.util.Vector;

/**
 * The series category list: the category_text_item_list rows of CustomSeriesCatAdapter, one for
 * each category's title.
 */
public class CustomArrayAdapter5 extends CustomSeriesCatAdapter {

    public CustomArrayAdapter5(Context context, Vector<SeriesCateogory> categories) {
        super(context, MediaCategory.titles(categories));
    }
}
