/*
 * Declares the operations a session-created test task offers, each taking string arguments and
 * able to throw APIException; Test maps its command-line letters onto these calls.
 */
package com.ixderio.test;

import com.ixderio.APIException;
import com.ixderio.ITask;

/**
 * Test task interface.
 */
public interface ITestTask extends ITask
{
  /**
   * Interface constant holding the TestData class literal.
   */
  final Class<TestData> usedClass1 = TestData.class;

  void addTest( String name, String categories, String text) throws APIException;

  void deleteTest(String name) throws APIException;

  void refTest( String name, String reference1, String reference2) throws APIException;

  void changeTest( String name, String categories, String text, String text2) throws APIException;

  void findTest(String name, String field, String value) throws APIException;

  void statusTest(String name) throws APIException;
}
