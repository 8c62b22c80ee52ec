/*
 * Reads two String objects in order from the serialized file t.tmp in the working directory,
 * printing the first and masking the second; any failure prints a stack trace.
 */
package com.zalsafen.anaysis.core;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

public class Test
{
  public static void main (String args[])
  {
    new Test();
  }

  public Test()
  {
    String uid;
    String pwd;
    try (ObjectInputStream objIn = new ObjectInputStream(new FileInputStream("t.tmp")))
    {
      // A non-String object here makes the cast throw ClassCastException, which the catch below
      // reports.
      uid = (String) objIn.readObject();
      pwd = (String) objIn.readObject();

      System.out.println("== uid == " + uid + " == pwd == ****");
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
}
