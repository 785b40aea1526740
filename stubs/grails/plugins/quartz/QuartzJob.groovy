/*
 * Stand-in for the Quartz plug-in's job trait, which no registry serves. triggerNow runs the job
 * bean's execute(context) once, at once, on the host's Quartz scheduler (the default one), with
 * the map as the job data; the scheduler's context holds the host's Spring context.
 */
package grails.plugins.quartz

import org.quartz.Job
import org.quartz.JobBuilder
import org.quartz.JobDataMap
import org.quartz.JobExecutionContext
import org.quartz.TriggerBuilder
import org.quartz.impl.StdSchedulerFactory
import org.springframework.context.ApplicationContext

trait QuartzJob {

    static void triggerNow(Map params) {
        def job = JobBuilder.newJob(QuartzJobRunner)
                .usingJobData(new JobDataMap(params + [jobClass: this]))
                .build()
        StdSchedulerFactory.defaultScheduler.scheduleJob(job, TriggerBuilder.newTrigger().startNow().build())
    }
}

class QuartzJobRunner implements Job {

    void execute(JobExecutionContext context) {
        ApplicationContext applicationContext = context.scheduler.context.applicationContext
        applicationContext.getBean(context.mergedJobDataMap.jobClass as Class).execute(context)
    }
}
