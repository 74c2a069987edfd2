// The relay stand-in's provider catalog, read from a small text file, one entry a line:
//   revision N                 the catalog revision (default 1)
//   provider ID LABEL          starts a provider
//   description TEXT           describes the last provider
//   unavailable                the last provider cannot be applied or routed to
//   control ID LABEL           adds a single-choice control to the last provider
//   group ID LABEL             starts a named group of choices in the last control
//   choice ID LABEL            adds a choice to the last control (in the last group, if any)
//   automatic ID LABEL         adds the control's automatic choice
// Lines starting with # are comments.
package dev.galsanix.stubs.relay

import java.io.File

data class RelayChoice(val id: String, val label: String, val automatic: Boolean, val group: Pair<String, String>?)

data class RelayControl(val id: String, val label: String, val choices: MutableList<RelayChoice> = mutableListOf())

data class RelayProvider(
    val id: String,
    val label: String,
    var description: String? = null,
    var unavailable: Boolean = false,
    val controls: MutableList<RelayControl> = mutableListOf(),
)

class RelayCatalog(val revision: Long, val providers: List<RelayProvider>) {
    fun provider(id: String) = providers.firstOrNull { it.id == id }

    companion object {
        fun read(file: File): RelayCatalog {
            var revision = 1L
            val providers = mutableListOf<RelayProvider>()
            var group: Pair<String, String>? = null
            file.readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                val word = line.substringBefore(' ')
                val id = line.substringAfter(' ', "").substringBefore(' ')
                val label = line.substringAfter(' ', "").substringAfter(' ', "").ifEmpty { id }
                fun provider() = checkNotNull(providers.lastOrNull()) { "\"$line\" comes before any provider" }
                fun control() = checkNotNull(provider().controls.lastOrNull()) { "\"$line\" comes before any control" }
                when (word) {
                    "revision" -> revision = id.toLong()
                    "provider" -> providers += RelayProvider(id, label)
                    "description" -> provider().description = line.substringAfter(' ')
                    "unavailable" -> provider().unavailable = true
                    "control" -> provider().controls += RelayControl(id, label).also { group = null }
                    "group" -> group = id to label
                    "choice", "automatic" -> control().choices += RelayChoice(id, label, word == "automatic", group)
                    else -> error("Unknown catalog line: $line")
                }
            }
            return RelayCatalog(revision, providers)
        }
    }
}
