// Stand-in for com.seu.magicfilter.utils.MagicFilterType, the camera filter names of the
// publishing stack that net.midezo.yasea builds on, which no registry reachable for this build
// serves.
package com.seu.magicfilter.utils;

/**
 * The camera filters a broadcaster can pick. NONE shows the plain picture; each other name is the
 * camera colour effect of the same name, which SrsCameraView applies.
 */
public enum MagicFilterType {
    NONE,
    MONO,
    NEGATIVE,
    SOLARIZE,
    SEPIA,
    POSTERIZE,
    WHITEBOARD,
    BLACKBOARD,
    AQUA
}
