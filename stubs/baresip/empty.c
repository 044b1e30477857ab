/*
 * Stand-in for a library the native baresip engine needs (webrtc, OpenSLES, crypto-nvx, ssl-nvx),
 * for runs on a development machine: built empty so that the Baresip class can load them.
 */
