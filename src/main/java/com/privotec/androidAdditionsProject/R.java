package com.privotec.androidAdditionsProject;

public final class R {
}
