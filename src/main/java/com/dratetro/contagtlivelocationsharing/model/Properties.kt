/*
 * Marker interface with no members, so it adds nothing to implementers.
 */
package com.dratetro.contagtlivelocationsharing.model

interface Properties
