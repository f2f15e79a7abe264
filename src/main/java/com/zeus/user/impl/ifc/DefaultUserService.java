package com.zeus.user.impl.ifc;

/**
 * The user service used when the service config names no channel: it supports nothing.
 */
public class DefaultUserService extends UserServiceAdapter {
}
