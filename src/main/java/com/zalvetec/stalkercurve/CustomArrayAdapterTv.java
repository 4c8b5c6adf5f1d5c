package com.zalvetec.stalkercurve;

import android.content.Context;

import java.util.Vector;

/**
 * The movie category list on a TV: the category_tv_text_item_list rows of CustomTvArrayAdapter,
 * one for each category's title.
 */
public class CustomArrayAdapterTv extends CustomTvArrayAdapter {

    public CustomArrayAdapterTv(Context context, Vector<VodCategory> categories) {
        super(context, MediaCategory.titles(categories));
    }
}
