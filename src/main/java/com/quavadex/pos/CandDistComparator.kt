package com.quavadex.pos

// Comparator<Cand> by ascending distance.
internal class CandDistComparator : Comparator<Cand> {
    /**
     * Double.compareTo sorts NaN after every distance and -0.0 before 0.0.
     */
    override fun compare(a: Cand, b: Cand): Int = a.distKm.compareTo(b.distKm)
}
