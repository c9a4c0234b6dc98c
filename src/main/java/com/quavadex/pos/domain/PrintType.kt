/*
 * Names the two kinds of print job that PrintJob.type can take.
 */
package com.quavadex.pos.domain

enum class PrintType { LABEL, RECEIPT }
