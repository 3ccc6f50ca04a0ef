package online.torravo.mobile

/** A page with its title and a timestamp. */
data class Site(val url: String, val title: String, val time: Long = 0)
