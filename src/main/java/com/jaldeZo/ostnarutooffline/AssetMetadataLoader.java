package com.jaldeZo.ostnarutooffline;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

/** SKELETON: reads a bundled file's tags. */
class AssetMetadataLoader extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> implements TrackInfoLoader {
	AssetMetadataLoader(TrackInfoCallback callback) { }

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... files) { throw new UnsupportedOperationException("TODO"); }
}
