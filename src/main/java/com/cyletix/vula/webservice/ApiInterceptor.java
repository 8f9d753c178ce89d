package com.cyletix.vula.webservice;

import g.c0;
import g.e_2;

/**
 * When registered in VulaInterceptor, this replaces the retry loop for every request.
 */
public interface ApiInterceptor {
    c0 intercept(e_2 call);
}
