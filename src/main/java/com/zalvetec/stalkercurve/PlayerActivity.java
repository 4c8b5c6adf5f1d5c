package com.zalvetec.stalkercurve;

/**
 * The series' player: the same contract as ExoMoviesPlayerActivity (the extras url, description,
 * logo and name).
 */
public class PlayerActivity extends ExoMoviesPlayerActivity {
}
