package com.dratetro.base.library;

public final class R {

    private R() {}

}
