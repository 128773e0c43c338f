/*
 * Runs CarbonImporter.main end to end. One test stages storeint Parquet for four rows across three
 * days, runs main on a two-day range, and checks the storev4 rows and a timeseries day rollup over
 * them. The other launches the stubs/spark-submit script with wrong argument counts and expects
 * exit code 1 and the usage text.
 */
package com.lorsatia

import scala.sys.process._

import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

import Shared._

class MainTest {
  @Test def mainAppendsTheDaysInTheRangeToStorev4(): Unit = {
    val spark = carbon
    import spark.implicits._
    spark.sql("DROP TABLE IF EXISTS storev4")
    // 2018-09-03 lies outside the range, and product 11 has a null free download count.
    putParquet("s3a://b2b-prod-int-data-pipeline-unified/unified/app-ss.storeint.v1/metric/", Seq(
      ("google-play", "android-all", "US", 1, 10L, "2018-09-01", Some(5L), 1L, 2L),
      ("google-play", "ios-phone", "US", 1, 11L, "2018-09-01", None, 3L, 4L),
      ("google-play", "ios-phone", "US", 1, 12L, "2018-09-02", Some(7L), 5L, 6L),
      ("google-play", "ios-phone", "US", 1, 13L, "2018-09-03", Some(9L), 7L, 8L)
    ).toDF("market_code", "device_code", "country_code", "category_id", "product_id", "date",
      "est_free_app_download", "est_paid_app_download", "est_revenue")
      .withColumn("date", $"date".cast("date")))

    // Name, master, the number 2 and level WARN match what Shared.carbon passes to carbonSession.
    CarbonImporter.main(Array("tests", "2018-09-01", "2018-09-02", "2", "WARN", "local[2]"))

    assertEquals(Seq(
      "google-play,android-phone,US,1,10,2018-09-01 00:00:00.0,5,1,2",
      "google-play,ios-phone,US,1,11,2018-09-01 00:00:00.0,0,3,4",
      "google-play,ios-phone,US,1,12,2018-09-02 00:00:00.0,7,5,6"),
      rows("SELECT * FROM storev4 ORDER BY product_id"))
    // For 2018-09-01 the sums are free 5 + 0 = 5, paid 1 + 3 = 4 and revenue 2 + 4 = 6, while
    // 2018-09-02 holds product 12 alone.
    assertEquals(Seq("2018-09-01 00:00:00.0,5,4,6", "2018-09-02 00:00:00.0,7,5,6"),
      rows("""SELECT timeseries(date, 'day') AS day, SUM(est_free_app_download), SUM(est_paid_app_download),
             |SUM(est_revenue) FROM storev4 GROUP BY timeseries(date, 'day') ORDER BY day""".stripMargin))
  }

  @Test def mainWithFourOrSevenArgumentsLogsItsUsageAndExits(): Unit =
    Seq(4, 7).foreach { count =>
      val log = new StringBuilder
      val submit = Seq("stubs/spark-submit", "--class", "com.lorsatia.CarbonImporter", "target/classes")
      // ProcessLogger sends both stdout and stderr into log, so the usage text is found on either
      // stream. Both 4 and 7 arguments are tried.
      assertEquals(1, (submit ++ Seq.fill(count)("x")) ! ProcessLogger(log.append(_), log.append(_)))
      assertTrue(log.toString, log.toString.contains("Usage: spark-submit --class com.lorsatia.CarbonImporter"))
    }
}
