package com.bribeno.casetaapp

/**
 * Drops HTML tags and decodes the common entities: "<b>Los Amigos &amp; Cía</b>" gives "Los Amigos & Cía".
 */
fun limpiarHTML(texto: String): String = texto
    .replace(Regex("<[^>]*>"), "")
    .replace("&nbsp;", " ")
    .replace("&quot;", "\"")
    .replace("&#39;", "'")
    .replace("&lt;", "<")
    .replace("&gt;", ">")
    .replace("&amp;", "&")
    .trim()
