/*
 * Subscription settings as Properties, carrying only a non-null alias.
 */
package com.dratetro.contagtlivelocationsharing.factories

import com.dratetro.contagtlivelocationsharing.model.Properties

class SubscriptionProperties(val alias: String) : Properties
