package com.renmelin.maneledemanele;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks (MetadataFetchTask, AssetInfoTask, StreamInfoTask), so
 * that an activity can keep whichever one runs and cancel it. A cancelled task calls nothing back.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
