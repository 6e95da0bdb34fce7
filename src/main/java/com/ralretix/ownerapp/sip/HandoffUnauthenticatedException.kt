package com.ralretix.ownerapp.sip

/** Signals that the handoff request is not authenticated. */
class HandoffUnauthenticatedException :
    Exception("not authenticated")
