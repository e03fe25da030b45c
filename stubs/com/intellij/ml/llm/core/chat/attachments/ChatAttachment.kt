// Stand-in for the assistant plug-in's chat attachment.
package com.intellij.ml.llm.core.chat.attachments

interface ChatAttachment
