package org.cn.hnslgc.mappweb.ui

import f.c_2

// Camera errors are ignored.
internal class CameraErrorListener : c_2 {
    override fun a() {}
    override fun b() {}
}
