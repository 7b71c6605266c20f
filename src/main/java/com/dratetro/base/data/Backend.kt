package com.dratetro.base.data

/** Marks data the backend sends (decoded with kotlinx.serialization). */
interface Backend
