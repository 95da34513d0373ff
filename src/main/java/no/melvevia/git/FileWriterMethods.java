package no.melvevia.git;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers for the plugin's tasks.
 */
final class FileWriterMethods {

  private FileWriterMethods() {
  }

  /**
   * Writes the text as UTF-8, replacing any older file; missing parent folders are created.
   */
  static void writeToFile(File file, String text) throws IOException {
    Files.createDirectories(file.getParentFile().toPath());
    Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
  }
}
