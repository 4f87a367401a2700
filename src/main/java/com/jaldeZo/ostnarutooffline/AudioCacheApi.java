package com.jaldeZo.ostnarutooffline;

/** Marks the offline cache service, which the screens hold through this type. */
interface AudioCacheApi {
}
