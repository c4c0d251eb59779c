/*
 * Carries the generic ArrayList<MediaModel> type so Gson can parse the media map JSON into it.
 */
package com.dalnonia.transfer.merge.vm

import com.google.gson.reflect.TypeToken
import com.dalnonia.transfer.ios.model.MediaModel

class MediaListTypeToken : TypeToken<ArrayList<MediaModel>>()
