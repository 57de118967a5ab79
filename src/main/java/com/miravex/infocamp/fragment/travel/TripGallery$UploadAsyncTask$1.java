package com.miravex.infocamp.fragment.travel;

import com.miravex.infocamp.utils.MyHttpEntity;

class TripGallery$UploadAsyncTask$1 implements MyHttpEntity.ProgressListener {
  final TripGallery.UploadAsyncTask uploadTask;
  TripGallery$UploadAsyncTask$1(final TripGallery.UploadAsyncTask uploadAsyncTask) {
    this.uploadTask = uploadAsyncTask;
  }

  @Override
  public void transferred(float num) {
    // Progress is cut to an int before publishing, so 42.9 is reported as 42.
    this.uploadTask.publishProgress((int)num);
  }
}
