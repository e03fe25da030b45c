// Stand-in for the assistant plug-in's model profile id.
package ai.grazie.model.llm.profile

data class LLMProfileID(val id: String)
