package com.lotus.sametime.places;

import com.lotus.sametime.core.comparch.STCompApi;

/** Stand-in for the community toolkit's places service; the client only holds it. */
public class PlacesService implements STCompApi {
}
