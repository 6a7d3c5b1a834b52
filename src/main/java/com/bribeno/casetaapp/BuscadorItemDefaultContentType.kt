package com.bribeno.casetaapp

/** Default per-item lookup that yields no value for any item. */
object BuscadorItemDefaultContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so one shared instance serves every list.
     */
    override fun invoke(item: Any?): Any? = null
}
