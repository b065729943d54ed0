package com.elberex.feature_api

/** Marker of what a feature module offers to the rest of the app. */
interface FeatureApi
