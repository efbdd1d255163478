package com.zendeno.api.agent;

/**
 * ZendeNo's own view of an HTTP request, handed to generic request resolver scripts so that they
 * need no servlet API on their class path.
 */
public interface HttpRequest {

    String getRequestURI();

    String getQueryString();

    String getMethod();

    String getHeader(String name);
}
