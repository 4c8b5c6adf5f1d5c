package com.zalvetec.stalkercurve;

import android.content.Context;

import java.util.Vector;

/**
 * The movie category list of the grid screen: ChannelCustomArrayAdapter2's rows, one for each
 * category's title, with the lock of a censored category.
 */
public class CustomArrayAdapter1 extends ChannelCustomArrayAdapter2 {

    public CustomArrayAdapter1(Context context, Vector<VodCategory> categories) {
        super(context, MediaCategory.titles(categories));
    }
}
