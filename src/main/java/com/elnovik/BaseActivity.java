/*
 * Base for activities that need injected managers and RxJava subscription cleanup. onCreate
 * injects fields through the application's component and creates a fresh CompositeDisposable;
 * subclasses add subscriptions to it, and onDestroy clears them all. getToolbar finds the toolbar
 * lazily and installs it as the action bar.
 */
package com.elnovik;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.elnovik.di.ManagersProvider;
import com.elnovik.extras.ElnoVikApplication;

import io.reactivex.disposables.CompositeDisposable;

import javax.inject.Inject;

public abstract class BaseActivity extends AppCompatActivity
{
  protected Toolbar mToolbar;
  protected CompositeDisposable disposables;

  @Inject
  ManagersProvider managersProvider;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Subclasses call super.onCreate before using managersProvider, so the field is set by the
    // time their own setup runs.
    ElnoVikApplication.getApp(getApplicationContext()).getAppComponent().inject(this);
    disposables = new CompositeDisposable();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    disposables.clear();
  }

  protected Toolbar getToolbar()
  {
    if (mToolbar == null) {
      mToolbar = (Toolbar) findViewById(R.id.toolbar);
      if (mToolbar != null) {
        setSupportActionBar(mToolbar);
      }
    }
    return mToolbar;
  }

  public ManagersProvider getManagerProvider()
  {
    return managersProvider;
  }
}
