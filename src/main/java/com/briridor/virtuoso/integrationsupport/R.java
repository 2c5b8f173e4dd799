package com.briridor.virtuoso.integrationsupport;

public final class R {
    
    private R(){}
}
