/*
 * Callback that TagProcessor.getTag calls with a parsed Share tag when one is supplied.
 */
package com.dratetro.app

interface TagResolver {
    fun resolve(tag: ConTag.Share)
}
