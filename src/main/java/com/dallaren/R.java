package com.dallaren;

public final class R {
    private R() {
    }
}
