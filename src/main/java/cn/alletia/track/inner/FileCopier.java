/*
 * Copies an input stream, or a file opened from a path, into a destination file, stopping after at
 * most maxLength bytes. Subclasses can override onStart and onChunkCopied to observe progress.
 * Failures are logged and reported as false.
 */
package cn.alletia.track.inner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileCopier {

  public static final String TAG = "FileCopy";

  /** 文件最大复制大小 */
  public static final long MAX_LENGTH = Long.MAX_VALUE;

  public static final int BUFFER_SIZE = 4 * 1024;

  /**
   * No-op hooks; onChunkCopied receives the shared buffer, whose contents are only valid for the
   * first count bytes during that call.
   */
  public void onStart() {};

  public void onChunkCopied(byte[] by, int count) {};

  /**
   * 将sourceStream里头的数据写到文件
   * 
   * @param destPath 目标路径
   * @param maxLength maxLength规制多大的数据从sourceStream中写出
   * @param override 是否覆盖写
   */
  public boolean copy(InputStream sourceStream, String destPath, long maxLength, boolean override) {
    FileOutputStream fileOutputStream = null;
    try {
      File destFile = new File(destPath);
      // onStart fires before the existence check, so it also fires when an existing file makes the
      // copy return false.
      onStart();
      if (!override && destFile.exists()) {
        return false;
      }
      fileOutputStream = new FileOutputStream(destFile);

      byte[] buffer = new byte[BUFFER_SIZE];

      long countTotal = 0;

      // Each read is capped by the bytes left. For maxLength 10000 the reads ask for 4096, 4096
      // and then 1808 before the total reaches 10000 and the loop breaks.
      int len = (maxLength > BUFFER_SIZE) ? BUFFER_SIZE : (int) maxLength;
      int count = 0;
      // With maxLength 0 the first read asks for 0 bytes and returns 0, so an empty destination
      // file is created and true is returned.
      while ((count = sourceStream.read(buffer, 0, len)) > 0) {
        fileOutputStream.write(buffer, 0, count);
        onChunkCopied(buffer, count);

        countTotal += count;
        if (countTotal >= maxLength) {
          break;
        }

        long remainLen = maxLength - countTotal;
        len = (remainLen > BUFFER_SIZE) ? BUFFER_SIZE : (int) remainLen;
      }
      // True also when the stream ends before maxLength is reached.
      return true;
    } catch (FileNotFoundException e) {
      Logger.w(TAG, "copy", "文件没有找到", e);
    } catch (IOException e) {
      Logger.w(TAG, "copy", "IO读取异常", e);
    } finally {
      // Only the output is closed; the source stream passed to copy stays open for its caller.
      IoUtils.close(fileOutputStream);
    }
    return false;
  }

  public boolean copy(InputStream sourceStream, String destPath, boolean override) {
    return copy(sourceStream, destPath, MAX_LENGTH, override);
  }

  /**
   * 拷贝sourcePath对应的文件到destPath
   */
  public boolean copyFile(String sourcePath, String destPath, long maxLength, boolean override) {
    FileInputStream fileInputStream = null;
    File sourceFile = new File(sourcePath);
    // A missing source returns false before the destination is touched.
    if (!sourceFile.exists()) {
      return false;
    }
    try {
      fileInputStream = new FileInputStream(sourceFile);
      return copy(fileInputStream, destPath, maxLength, override);
    } catch (FileNotFoundException e) {
      Logger.w(TAG, "copy", sourcePath + "文件没有找到", e);
    } finally {
      IoUtils.close(fileInputStream);
    }
    return false;
  }

  public boolean copyFile(String sourcePath, String destPath, boolean override) {
    return copyFile(sourcePath, destPath, MAX_LENGTH, override);
  }

}
