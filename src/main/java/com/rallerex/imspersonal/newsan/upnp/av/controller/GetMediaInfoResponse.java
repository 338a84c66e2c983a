/*
 * Declares an empty response type with no fields or methods.
 */
package com.rallerex.imspersonal.newsan.upnp.av.controller;

public class GetMediaInfoResponse
{
}
