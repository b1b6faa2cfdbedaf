package uk.jj.shelfmark.reader

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView

/**
 * The WebView the reader page runs in. ReaderActivity sets it up (settings, bridge, clients);
 * CurlFrame lays it under the curl overlay.
 */
@SuppressLint("ViewConstructor")
class ReaderWebView(context: Context) : WebView(context)
