package com.mirabex.media.utils.packets;

/**
 * The stream could not be (re)opened; no bytes.
 */
public class FatalPacketType extends PacketType
{
}
