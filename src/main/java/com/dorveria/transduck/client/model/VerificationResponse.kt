package com.dorveria.transduck.client.model

/**
 * Reply of POST mobile/verification; callers only need it to arrive.
 */
class VerificationResponse
