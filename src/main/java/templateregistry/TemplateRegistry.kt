/*
 * Looks up a template by its id, returning null when no template is known for it.
 */
package templateregistry

import templates.Template

fun interface TemplateRegistry { fun get(id: String): Template? }
