/*
 * Two empty nested holder classes; neither declares any member.
 */
package com.soldanor.ls_client;

/**
 * Holders for the protocol's request and reply names; the translator keeps one of each.
 */
class Constants {
    static class PushServerQuery {
    }

    static class PushServerPage {
    }
}
