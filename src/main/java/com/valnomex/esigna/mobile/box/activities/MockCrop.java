/*
 * Empty AppCompatActivity subclass that adds no behavior of its own.
 */
package com.valnomex.esigna.mobile.box.activities;

import androidx.appcompat.app.AppCompatActivity;

public class MockCrop extends AppCompatActivity
{
}
