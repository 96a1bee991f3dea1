package com.privotec.acs;

public final class R {
}
