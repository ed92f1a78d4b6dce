// Stand-in for libwebrtc's SurfaceTextureHelper: frames here are I420 buffers, never textures, so
// it holds nothing.
package org.webrtc

class SurfaceTextureHelper
