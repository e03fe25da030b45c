// Stand-in for the assistant plug-in's holder of the chat session the user is in; the host side sets it.
package com.intellij.ml.llm.core.chat.session;

import com.intellij.openapi.project.Project;

public class FocusedChatSessionHost {
  private ChatSession focusedChatSession;

  public FocusedChatSessionHost(Project project) {
  }

  public static FocusedChatSessionHost getInstance(Project project) {
    return project.getService(FocusedChatSessionHost.class);
  }

  public ChatSession getFocusedChatSession() {
    return focusedChatSession;
  }

  public void setFocusedChatSession(ChatSession session) {
    focusedChatSession = session;
  }
}
