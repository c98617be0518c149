package com.r.n.b.musik.hip.hop;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups (StreamInfoTask, AssetMetadataTask, FileInfoTask). The screens
 * hold the running lookup under this type, execute it with a String or an AssetFileDescriptor, and
 * cancel it.
 */
public abstract class MetadataTask extends AsyncTask<Object, Void, Object> {
}
