package com.meizu.ptrpullrefreshlayout.a;

/** Stand-in for the pull-to-refresh library's listener, outside code not available here: {@code a()} is called when the user has pulled, to fetch the data. */
public interface a {
    void a();
}
