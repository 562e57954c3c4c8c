/*
 * Groups four server settings, each held in a MyString created with null, so the fields themselves
 * are non-null.
 */
package com.evletix.tpaiface_doublerecording;

import com.evletix.tpaiface.v1908.face.tpaiface.MyString;

public class ServerConfig {
    public MyString token=new MyString(null);
    public MyString user_name=new MyString(null);
    public MyString password=new MyString(null);
    public MyString url=new MyString(null);
}
